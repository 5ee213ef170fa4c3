/*
 * Base activity that ties every game screen to the shared game client and shows connection status
 * and server notices. onResume sets the client's context, reconnects when there is internet, and
 * registers a state listener, message handlers and event consumers that turn server traffic into
 * toasts, sounds, dialogs and a status bar at the top. onPause unregisters the same state listener
 * and event keys by setting them to null, so only the resumed activity gets callbacks. Subclasses
 * swap screens with replaceFragment and may override the protected show and onProfileUpdated
 * hooks.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dialogs.ConversationMessageDialog;
import app.dialogs.DialogHelper;
import app.dialogs.DisconnectedDialog;
import app.dialogs.MessageDialog;
import app.dialogs.UpdateDialog;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.setup.RegisterScreen;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserProfile;

import app.user.ConversationCache;
import app.user.UserSession;
import com.lorlemex.loto.events.ui.FriendsRequest;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import game.GameRecord;
import org.json.simple.JSONObject;
import model.DataRecord;
import net.garrobex.ApiError;
import net.garrobex.DataCallback;
import net.garrobex.GameClient;
import net.garrobex.RequestBuilder;
import net.garrobex.CommandHandler;
import net.garrobex.StateCallback;
import com.lorlemex.net.util.NetworkUtil;
import com.lorlemex.ui.SoundManager;

import java.io.Serializable;

/**
 * Общий слой взаимодействия с игрой, текущей комнатой
 */
public class FragmentsGameActivity extends FragmentActivity {
	
	/**
	 * Taken from the runtime class, so each subclass logs under its own name.
	 */
	private String logTag = this.getClass().getSimpleName();
	/**
	 * The instance from GameClient.getInstance(); handlers set on it here are replaced whenever
	 * another activity using this class resumes.
	 */
	public GameClient client = GameClient.getInstance();
    /**
     * Last dialog this activity created for info, update, disconnect or plain messages; the
     * "onDisconnected" consumer checks it to avoid opening a second disconnect dialog.
     */
    androidx.appcompat.app.AlertDialog dialog = null;
    protected CurrentGameBean currentGame = CurrentGameBean.getInstance();
    
	
	/**
	 * Set only by the "userProfile" event, so it stays null until the server sends a profile.
	 */
	protected UserProfile userProfile;
	/**
	 * Assigned in onCreate; replaceFragment cannot run before that.
	 */
	FragmentManager navigator;
    protected MessageHandler messageHandler = new MessageHandler();
    private final ConnectionListener connectionListener = new ConnectionListener();
    
    
    /**
     * Created lazily by the first showInfo or showInfoThenHide call.
     */
    TextView infoView;
    
	/**
	 * Creates the full-width info view on top of the screen
	 */
	private void createInfoView() {
		infoView = new TextView(this);
		infoView.setSingleLine();
		// getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX; a 30 px
		// dimension gives a 33 px font.
		float fontSize = getResources().getDimension(R.dimen.global_text_size_middle) * 1.1f;
		infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		infoView.setBackgroundColor(getResources().getColor(R.color.topInfoBg));
		
		android.view.ViewGroup androidContent = (android.view.ViewGroup) findViewById(android.R.id.content);
		

		// add info view to the top
		
		infoView.setGravity(Gravity.CENTER);
		// Vertical padding is a third of the font size, for example 11 px above and below a 33 px
		// font.
		infoView.setPadding(0, (int) (fontSize/3.f), 0, (int) (fontSize/3.f));
		
		// The bar is attached only when the content root is a RelativeLayout or FrameLayout;
		// otherwise infoView still exists but is never added, so later showInfo calls change a
		// view that is not on screen.
		if (androidContent instanceof android.widget.RelativeLayout) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			androidContent.addView(infoView, params);
		} else if (androidContent instanceof android.widget.FrameLayout){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = 0;
			androidContent.addView(infoView,params);
		}
	}

	/**
	 * Replaces the literal "%s" in the string resource with the friend's name, without using a
	 * format call.
	 */
	protected void showFriendAdded(FriendsRequest user) {
		playSound(R.raw.sound_got_it);
		showToast(getString(R.string.adds_to_friends).replace("%s", user.name));
	}

	/**
	 * Goes through ToastWrapper, so a new toast cancels the one still showing instead of queuing
	 * behind it.
	 */
	public void showToastResource(Integer resource_id) {
        ToastWrapper.makeTextResourceWithDuration(getApplicationContext(), resource_id, Toast.LENGTH_SHORT).show();
	}
	
	public void showToast(String message) {
        ToastWrapper.makeTextWithDuration(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show top info message
	 */
	public void showInfo(int stringResourceId) {
		// Builds the bar on first use; later calls reuse it.
		if (null == infoView) createInfoView();
		
		infoView.setText(getString(stringResourceId));
		infoView.setVisibility(View.VISIBLE);
	}
	
    /**
     * Shows the bar and schedules hideInfo after timeMs milliseconds.
     */
    public void showInfoThenHide(int stringResource, int timeMs) {
        if (null == infoView) createInfoView();
        
        infoView.setText(getString(stringResource));
        infoView.setVisibility(View.VISIBLE);
        
        // The posted hide is never cancelled, so a showInfo called before the delay ends is still
        // hidden when it fires.
        infoView.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideInfo();
			}
		}, timeMs);
    }

	public void playSound(int resource_id) {
        SoundManager.getInstance().play(resource_id);
    }

	/**
	 * Starts the new screen without finishing this one, so Back returns here.
	 */
	public void openScreen(Class<?> screenClass) {
        Intent i = new Intent(this, screenClass);
        startActivity(i);
    }
	
    @Override
    public void onBackPressed() {
        Log.i(logTag, "onBackPressed");
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before replaceFragment can begin transactions.
		navigator = getSupportFragmentManager();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Clears the message handlers by key; "ad_load" is cleared here although onResume does not
		// register it.
		client.setMessageHandler("auth_error", null);
		client.setMessageHandler("ad_load", null);
		client.setMessageHandler("error", null);
		client.setMessageHandler("room_choose_error", null);
		
        // Each of these ten event keys is registered again in onResume, so the next resumed
        // activity takes them over.
        client.setEventConsumer("toast", null);
        client.setEventConsumer(ConversationCache.INCOMING_EVENT, null);
        client.setEventConsumer("push:gift", null);
        client.setEventConsumer("push:friend", null);
        client.setEventConsumer("infoDialog", null);
        client.setEventConsumer("onDisconnected", null);
        client.setEventConsumer("updateDialog", null);
        client.setEventConsumer("push:game_invite", null);
        client.setEventConsumer("userProfile", null);
        client.setEventConsumer("connectionState", null);
		
        // With no state listener, connect and connected callbacks no longer touch this paused
        // activity's info bar.
        client.setStateListener(null);
        hideDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Gives the client the activity that is now in front.
		client.context = this;
		
		// Without internet the client is not reconnected here, and a message dialog replaces
		// whatever dialog is current.
		if (!NetworkUtil.hasInternet(this)) {
		    hideDialog();
		    new MessageDialog(this, R.string.check_inet_connection).show();
		}else{
            // пытаемся реконнектиться
            client.reconnect();
		}
		
		client.setStateListener(connectionListener);
		
		// The server rejected the credentials, so the user is sent to registration.
		client.setMessageHandler("auth_error",new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                openScreen(RegisterScreen.class);
            }
        });
		
		// Only the code "no_coins" gets its own toast; any other code, including a missing one,
		// shows the generic error.
		client.setMessageHandler("room_choose_error", new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                String code = (String)data.get("code");
                if("no_coins".equals(code)) {
                    showToastResource(R.string.not_enough_points);
                }else {
                    showToastResource(R.string.error_while_creating_game);
                }
                
                // Clears the pending game's features so a failed room choice does not carry them
                // into the next attempt.
                currentGame.features.clear();
            }
        });
		
        client.setMessageHandler("error",new CommandHandler() {
            @Override
            public void handle(JSONObject data) {
                String code = (String)data.get("code");
                // A missing code is ignored; valueOf would throw NullPointerException for it.
                if(code == null) return;

                try {
                    // valueOf throws IllegalArgumentException for an unknown code, which the catch
                    // below silently ignores.
                    RequestBuilder.ErrorCode error = RequestBuilder.ErrorCode.valueOf(code);
                    Log.w(logTag,"WS Error: " + code);

                    // Only ENUSR has an action; every other known code is only logged.
                    switch (error) {
                        case ENUSR:
                            showToastResource(R.string.user_not_exists); // Пользователь не существует
                                // Resets the stored identity (id 0, null token) and saves it
                                // before opening registration, so the next start registers anew.
                                UserProfile profile = UserSession.readProfile();
                                profile.id = 0L;
                                profile.token = null;
                                UserSession.saveProfile(profile);
                                openScreen(RegisterScreen.class);
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException e) {

                }

            }
        });

        // Server toasts carry either text or a string resource id; see MessageHandler.
        client.setEventConsumer("toast", messageHandler);
        // Each incoming chat message plays a notification sound and opens its own dialog.
        client.setEventConsumer(ConversationCache.INCOMING_EVENT, new DataCallback<ConversationMessage>() {
            @Override
            public void onData(ConversationMessage message) {
                playSound(R.raw.sound_notification);
                showConversationMessage(message);
            }
        });
        client.setEventConsumer("push:gift", new DataCallback<DataRecord>() {
            @Override
            public void onData(DataRecord bean) {
                showGiftNotification(bean);
            }
        });
        client.setEventConsumer("push:friend", new DataCallback<FriendsRequest>() {
            @Override
            public void onData(FriendsRequest user) {
                showFriendAdded(user);
            }
        });
        // The payload is either a String or an Integer resource id; any other type fails the cast.
        client.setEventConsumer("infoDialog", new DataCallback() {
        	@Override
        	public void onData(Object data) {
        	    hideDialog();
        	    if(data instanceof String){
        	        dialog = new MessageDialog(FragmentsGameActivity.this, (String) data);
        	    }else {
                    dialog = new MessageDialog(FragmentsGameActivity.this, (Integer) data);
                }
                dialog.show();
        	}
        });
        // Creates a DisconnectedDialog when none is tracked or a different kind is tracked; if the
        // tracked one is already a DisconnectedDialog it is only shown again when hidden, so
        // repeated disconnect events do not stack dialogs.
        client.setEventConsumer("onDisconnected", new DataCallback() {
            @Override
            public void onData(Object data) {
                if(dialog == null){
                    dialog = new DisconnectedDialog(FragmentsGameActivity.this);
                    dialog.show();
                } else if(!(dialog instanceof DisconnectedDialog)){
                    dialog = new DisconnectedDialog(FragmentsGameActivity.this);
                    dialog.show();
                }else if(!dialog.isShowing()){
                    dialog.show();
                }
            }
        });
        // The Integer payload is ignored; the event only opens the update dialog.
        client.setEventConsumer("updateDialog", new DataCallback<Integer>() {
            @Override
            public void onData(Integer data) {
                hideDialog();
                dialog = new UpdateDialog(FragmentsGameActivity.this);
                dialog.show();
            }
        });
        client.setEventConsumer("push:game_invite", new DataCallback<GameRecord>() {
			@Override
			public void onData(GameRecord bean) {
				showGameInvite(bean); 
			}
		});
        
        // Stores the profile before calling the hook, so overrides can read userProfile or the
        // argument.
        client.setEventConsumer("userProfile", new DataCallback<UserProfile>() {
			@Override
			public void onData(UserProfile bean) {
				userProfile = bean;
				onProfileUpdated(bean);
			}
		});
        
        // Routes state changes to onConnectionStateChanged, which sets the info bar text.
        client.setEventConsumer("connectionState", new DataCallback<ApiError>() {
			@Override
			public void onData(ApiError state) {
				onConnectionStateChanged(state);
			}
		});
        
        // check and process game invite
        Serializable gameInviteBean = getIntent().getSerializableExtra("game_invite");
        
        // When an invite arrived with the Intent, it is shown and the connection check below is
        // skipped.
        if (null != gameInviteBean) {
        	// shown once: a later resume refreshes the connection as any other
        	getIntent().removeExtra("game_invite");
        	showGameInvite((GameRecord) gameInviteBean); 
        	// Returning here also skips onConnectionStateChanged, so the info bar keeps whatever
        	// it showed before.
        	return;
        } else {
        	// если есть приглашение, то нет необходимости переподключаться
        	if (!client.isConnected()) {
                // The client is asked to reconnect again here even if the earlier branch already
                // called reconnect.
                showInfo(R.string.connecting_to_gameserver);
        		client.reconnect();
        	} else {
        		hideInfo();
        	}
        	
        	// Brings the info bar in line with the client's current state, since a change may have
        	// happened while paused.
        	onConnectionStateChanged(client.connectionState);
        }
                
	}
	
	/**
	 * Hides the current dialog first, so only one message dialog is on screen.
	 */
	public void showMessage(int stringResourceId) {
		hideDialog();
		dialog = new MessageDialog(this, stringResourceId);
		dialog.show();
	}

	/**
	 * Delegates to DialogHelper; the dialog field is not reset here.
	 */
	public void hideDialog() {
		DialogHelper.dismissCurrent();
    }
	
	/**
	 * Subclasses may override this to handle invites themselves; the default plays a sound and
	 * shows the invite dialog.
	 */
	protected void showGameInvite(GameRecord bean) {
		playSound(R.raw.sound_notification);
        DialogHelper.showInvite(this, bean);
	}

	public void hideInfo() {
		if (null != infoView) {
			infoView.setVisibility(View.GONE);
		}
	}

	public void showConversationMessage(ConversationMessage mes) {
        new ConversationMessageDialog(this, mes).show();
    }
	
	/**
	 * Shows the connecting notice while the client connects and hides the bar once it is
	 * connected.
	 */
	class ConnectionListener implements StateCallback {

		@Override
		public void onConnecting() {
			showInfo(R.string.connecting_to_gameserver);
		}

		@Override
		public void onConnected() {
			hideInfo();
		}
		
	}
	
	
	/**
	 * Turns a String payload into a text toast and any other payload into a resource toast; a
	 * payload that is neither a String nor an Integer fails the cast.
	 */
	class MessageHandler implements DataCallback {

		@Override
		public void onData(Object data) {
			if(data instanceof String){
				showToast((String)data);
			}else{
				showToastResource((Integer)data);
			}
		}
		
	}
	
	/**
	 * Maps each client state to an info bar message. CONNECTED but not yet authenticated shows the
	 * auth notice for 2000 ms. READY hides the bar, and any unlisted state leaves it unchanged.
	 */
	public void onConnectionStateChanged(ApiError state) {
		switch (state) {
		case CONNECTED:
            if(!client.isAuthenticated()) {
                showInfoThenHide(R.string.processing_auth, 2000);
            }
			break;
		case DISCONNECTED:
			showInfo(R.string.gameserver_connection_lost);
			break;
			
		case NO_INET:
			showInfo(R.string.waiting_for_connection);
			break;
			
		case NO_SERVERSLIST:
			showInfo(R.string.getting_servers_list);
			break;
			
		case READY:
			hideInfo();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Swaps the fragment in R.id.content_frame with the screen animations; commit only schedules
	 * the change.
	 */
	protected void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = navigator.beginTransaction();
		transaction.setCustomAnimations(R.anim.gamescreens_enter, R.anim.gamescreens_exit);
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
		
		// Refreshes the info bar so the new screen starts with the current connection status.
		onConnectionStateChanged(client.connectionState);
	}

	protected void showGiftNotification(DataRecord bean) {
		playSound(R.raw.sound_got_it);
        DialogHelper.showGift(this, bean);
	}

	/**
	 * Empty hook called after each "userProfile" event; subclasses override it to react to profile
	 * changes.
	 */
	protected void onProfileUpdated(UserProfile bean) {}
}
