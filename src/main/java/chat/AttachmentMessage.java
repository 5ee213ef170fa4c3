package chat;

import com.lorlemex.loto.util.beans.ChatMessage;

/**
 * A chat message that carries an image, such as a sticker.
 */
public class AttachmentMessage extends ChatMessage {
    /**
     * A full URL. ChatActivity prefixes paths on the game server before storing them here.
     */
    public String imageUrl;
}
