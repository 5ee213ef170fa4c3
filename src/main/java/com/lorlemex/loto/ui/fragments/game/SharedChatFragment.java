/*
 * Runs the shared chat screen. When the view is created it asks the protocol for the chat
 * languages, builds the language spinner from the answer and wires the send, close, list and
 * keyboard listeners. Each resume reloads the user profile, may show a one-time hint dialog and
 * fetches the history for the selected language if the list is still empty. Whole histories
 * replace the list through setMessages, and single messages are appended through addMessage. The
 * messages list, the adapter built on it, the languages list and the userProfile loaded in
 * onResume are the state that these callbacks share.
 */
package com.lorlemex.loto.ui.fragments.game;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.loto.ui.controls.NewgamePopupWindow;
import com.lorlemex.loto.ui.controls.ProfilePopupWindow;
import com.lorlemex.loto.ui.dialog.ChatBanDialog;
import app.dialogs.MessageDialog;
import com.lorlemex.loto.ui.dialog.ViewProfileOrInviteDialog;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.ui.screen.MergedFragmentsScreen;
import com.lorlemex.loto.util.beans.ChatMessage;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.UIObjectCallback;
import com.lorlemex.ui.UIObjectErrCallback;
import com.lorlemex.util.Analytics;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * onEventMainThread at the end is the entry point for single incoming messages. Its name follows
 * the EventBus convention for delivery on the main thread.
 */
public class SharedChatFragment extends EventBusObservableFragment {

    /**
     * The tag is the runtime class's simple name, so a subclass logs under its own name.
     */
    private String LOG = this.getClass().getSimpleName();
    ListView messagesListView;
    UserSettings userSettings;
    EditText messageContentEditText;
    ChatMessagesListViewAdapter adapter;
    AppCompatSpinner langSpinner;
    /**
     * Stays null until askSharedChatLanguages answers, and setupLanguagesSpinner reads it only
     * after that.
     */
    private List<String> languages;

    /**
     * The adapter is built on this list and onItemClick indexes it by row position, so it must
     * stay in the same order as the adapter's rows.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    View rootView;
    UserProfile userProfile;
    LayoutInflater inflater;
    ProfilePopupWindow profilePopupWindow;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resets the shared CurrentGameBean singleton every time this view is created.
        CurrentGameBean.getInstance().clear();
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        userSettings = BeanStoreManager.getUserSettings();
        langSpinner = (AppCompatSpinner) rootView.findViewById(R.id.langSpinner);
        ApplicationWrapper.getInstance().getProtocol().askSharedChatLanguages(new UIObjectCallback<List<String>>() {
            @Override
            public boolean handleMessage(List<String> msg) {
                languages = msg;
                // The user's own language is put first if the server list lacks it, so the spinner
                // always offers it. For example, a server list of en and de with a user language
                // of ru becomes ru, en, de.
                String myLang = BeanStoreManager.getLanguage();
                if (!languages.contains(myLang)) {
                    languages.add(0, myLang);
                }
                Log.i(LOG, "SharedChat languages " + languages.size());
                // The protocol answers off the UI thread, so the spinner is built by posting back
                // to the activity, which a fragment detached by then no longer has.
                if (getActivity() == null) return false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupLanguagesSpinner();
                    }
                });
                return false;
            }
        });

        // Close hands off to the activity's back handling; the cast requires the host activity to
        // be a MergedFragmentsScreen.
        rootView.findViewById(R.id.buttonPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MergedFragmentsScreen) getActivity()).onBackPressed();
            }
        });
        messageContentEditText = (EditText) rootView.findViewById(R.id.messageContentEditText);
        // Only the DONE and SEND keyboard actions send. Returning true consumes them, and any
        // other action returns false and gets the default handling.
        messageContentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i(LOG, "onEditorAction " + actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    soundNotification(R.raw.button_small_2);
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        messagesListView = (ListView) rootView.findViewById(R.id.messagesListView);
        // When the list takes focus, the input loses it and the keyboard is hidden, so scrolling
        // the chat does not leave the keyboard open.
        messagesListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(LOG, "onFocusChange " + hasFocus);
                if (hasFocus) {
                    messageContentEditText.clearFocus();
                    hideKeyboard();
                }
            }
        });
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Messages whose sender id is 1 open no dialog; handleChatBanDialogOpening refuses
                // the same id.
                final ChatMessage message = messages.get(position);
                if (message.id != 1) {
                    soundNotification(R.raw.sound_button);
                    new ViewProfileOrInviteDialog(getActivity(),
                            //view profile listener
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The public profile is requested by the sender's id, and the
                                    // popup is shown only when the answer arrives.
                                    ApplicationWrapper.getInstance().getProtocol().askPublicUserProfile(message.id, new UIObjectCallback<UserProfilePublic>() {
                                        @Override
                                        public boolean handleMessage(final UserProfilePublic profilePublic) {
                                            // An exception here, such as getActivity() returning
                                            // null after the fragment is detached, is caught and
                                            // reported to analytics rather than thrown back into
                                            // the protocol callback.
                                            try {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // One popup is created lazily and then reused for
                                                        // later profiles. Made in chat mode, its complaint
                                                        // button opens the ban dialog for the user the last
                                                        // setProfile shows; the override below is not called
                                                        // in that mode.
                                                        if (profilePopupWindow == null) {
                                                            profilePopupWindow = new ProfilePopupWindow(getActivity(), true) {
                                                                @Override
                                                                public void onComplaintButtonClicked() {
                                                                    handleChatBanDialogOpening(profilePublic.id, profilePublic.name);

                                                                }
                                                            };
                                                            profilePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        }
                                                        // Runs on every answer, so the reused popup always
                                                        // shows the profile that was requested last.
                                                        profilePopupWindow.setProfile(profilePublic);
                                                        profilePopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                                                    }
                                                });
                                            } catch (Exception e) {
                                                Analytics.sendException(e);
                                            }
                                            return false;
                                        }
                                    });

                                }


                            },
                            //invite to game listener
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showNewGamePopup(message.id);
                                }
                            },
                            //reply listener: the reply starts with the sender's name
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Any text already typed is replaced; a sender named X gives
                                    // the input text "X, ".
                                    messageContentEditText.setText(message.name + ", ");
                                }
                            },
                            message.name).

                            show();

                }
            }

        });


        // The send button takes the same path as the keyboard action: a click sound, then
        // sendMessage.
        rootView.findViewById(R.id.buttonSend).

                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        soundNotification(R.raw.button_small_2);
                        sendMessage();
                    }
                });

        adapter = new ChatMessagesListViewAdapter(

                getActivity(),
                messages
        );

        messagesListView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Opens the ban dialog only for a real other user: not id 1 and not the current user. It
     * relies on userProfile having been loaded in onResume, and it passes on the user's moderator
     * flag.
     */
    private void handleChatBanDialogOpening(long uid, String name) {
        if (uid != 1 && uid != userProfile.id) {
            new ChatBanDialog(getActivity(), uid, name, userProfile.moderator).show();
        }

    }

    /**
     * Collects the distinct chat participants from the adapter's rows and skips the current user.
     * The map is keyed by id, so repeated senders collapse into one entry: rows from ids 5, 7, 5
     * and self give entries for 5 and 7. The invited user is looked up in the same map, so the
     * popup gets the same object that appears in ApplicationWrapper.usersFromChat.
     */
    private void showNewGamePopup(long userIdToInvite) {
        int size = adapter.getCount();
        HashMap<Long, BaseUserProfile> usersFromChat = new HashMap<>();
        long selfId = userProfile.id;
        for (int i = 0; i < size; i++) {
            ChatMessage message = adapter.getItem(i);
            if (selfId != message.id)
                usersFromChat.put(
                        message.id,
                        new BaseUserProfile(
                                message.id,
                                message.name,
                                null));
        }
        // The full participant list is published through the static field before the popup is
        // created.
        ApplicationWrapper.usersFromChat = new ArrayList<>(usersFromChat.values());
        hideKeyboard();
        NewgamePopupWindow popupWindow = new NewgamePopupWindow(getActivity(), usersFromChat.get(userIdToInvite));
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    private void sendMessage() {
        // Input is trimmed, so text made only of whitespace is not sent. The field is cleared
        // afterwards whether or not anything was sent.
        String msg = messageContentEditText.getText().toString().trim();
        if (msg.length() > 0) {

            try {
                Log.i(LOG, "write " + langSpinner.getSelectedItem());
                // The message goes out in the language currently selected in the spinner, and any
                // failure is only reported to analytics.
                ApplicationWrapper.getInstance().getProtocol().sendChatMessage(msg, (String) langSpinner.getSelectedItem());
                Analytics.sendGAEvent("chat", "write");
            } catch (Exception e) {
                Analytics.sendException(e);
            }

        }
        messageContentEditText.getText().clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume; the ban dialog and the invite popup read the current user's id
        // from it.
        userProfile = BeanStoreManager.getUserProfile();
        // Shows the what's-new dialog once. The flag is set inside the posted runnable, so it is
        // recorded only when that runnable runs.
        if (BeanStoreManager.getIntValue("key:shared_chat_wn") < 1) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    BeanStoreManager.setIntValue("key:shared_chat_wn", 1);
                    new MessageDialog(getActivity(), R.string.whats_new_sharedchat).show();
                }
            });
        } else if (userProfile.games_all >= 50 && BeanStoreManager.getIntValue("key:shared_chat_ban") == 0) {
            BeanStoreManager.setIntValue("key:shared_chat_ban", 1);
            new MessageDialog(getActivity(), R.string.how_to_ban_chat).show();
        }

        // History is fetched only when the list is empty, so returning to the screen keeps the
        // messages already shown. A NullPointerException raised while making the request is shown
        // to the user as the waiting-for-connection toast.
        if (adapter.getCount() == 0) {
            try {
                ApplicationWrapper.getInstance().getProtocol().askChatMessages((String) langSpinner.getSelectedItem(), new UIObjectErrCallback<String, ArrayList<ChatMessage>>() {
                    @Override
                    public boolean onSuccess(ArrayList<ChatMessage> data) {
                        setMessages(data);
                        return false;
                    }

                    @Override
                    public boolean onError(String error) {
                        return false;
                    }
                });
            } catch (NullPointerException e) {
                showToast(R.string.waiting_for_connection);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard on pause so it does not stay open over the next screen.
        hideKeyboard();

    }

    /**
     * getCurrentFocus() can return null when no view has focus. The resulting NullPointerException
     * is caught and reported instead of crashing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            Analytics.sendException(e);
        }
    }


    /**
     * Replaces the whole list in a runnable posted to the list view, so the clear, fill and notify
     * all happen on that view's thread. Afterwards the list scrolls to the last row.
     */
    public void setMessages(final ArrayList<ChatMessage> data) {
        messagesListView.post(new Runnable() {
            @Override
            public void run() {
                messages.clear();
                messages.addAll(data);
                adapter.notifyDataSetChanged();
                messagesListView.setSelection(adapter.getCount() - 1);
            }
        });


    }

    /**
     * Appends one message and caps the list at 70: a 71st message removes the oldest row. History
     * loaded through setMessages is not capped, so a longer list shrinks by only one row per new
     * message. The list then scrolls to the newest row and a notification sound plays.
     */
    public void addMessage(ChatMessage data) {
        adapter.add(data);
        if (adapter.getCount() > 70) {
            adapter.remove(adapter.getItem(0));
        }
        messagesListView.setSelection(adapter.getCount() - 1);
        soundNotification(R.raw.sound_notification);
    }

    /**
     * Must run on the UI thread after languages is set. The initial selection comes from the
     * stored shared-chat language, looked up by its position in the adapter.
     */
    private void setupLanguagesSpinner() {
        Log.i(LOG, "setupLanguagesSpinner " + languages.size());
        final ArrayAdapter<String> languagesAdapter = new ArrayAdapter<>(getActivity(), R.layout.listitem_dialog_locales, languages);

        langSpinner.setAdapter(languagesAdapter);
        langSpinner.setSelection(languagesAdapter.getPosition(BeanStoreManager.getSharedChatLanguage()));
        // Picking a language stores it as the shared-chat language and reloads the history for it.
        // The reload replaces the current list through setMessages, and errors are ignored.
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                soundNotification(R.raw.sound_button);
                final String currentLang = (String) parent.getSelectedItem();
                BeanStoreManager.setSharedChatLanguage(currentLang);

                ApplicationWrapper.getInstance().getProtocol().askChatMessages(currentLang,
                        new UIObjectErrCallback<String, ArrayList<ChatMessage>>() {
                            @Override
                            public boolean onSuccess(ArrayList<ChatMessage> chatMessages) {
                                setMessages(chatMessages);
                                return false;
                            }

                            @Override
                            public boolean onError(String error) {
                                return false;
                            }
                        }

                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Every message delivered this way goes through addMessage, so it gets the same 70-row cap,
     * scroll and sound.
     */
    public void onEventMainThread(ChatMessage event) {
        addMessage(event);
    }


}
