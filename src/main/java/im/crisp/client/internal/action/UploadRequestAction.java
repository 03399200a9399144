/*
 * Outgoing bucket:url:upload:generate action that describes an attachment so the server can issue
 * an upload URL for it.
 */
package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutgoingAction;
import im.crisp.client.internal.upload.Attachment;

/**
 * Asks for an upload URL for an attachment.
 * Payload: {@code {"id":"k3x9a","name":"photo.png","type":"image/png","size":48213}}
 */
public final class UploadRequestAction extends OutgoingAction {

    @SerializedName("id")
    private final String id;

    @SerializedName("name")
    private final String name;

    @SerializedName("type")
    private final String type;

    /**
     * Held as an int, matching what getSize returns.
     */
    @SerializedName("size")
    private final int size;

    /**
     * Reads the id, name, MIME type and size from the attachment once, here, so later changes to
     * the attachment are not reflected.
     */
    public UploadRequestAction(@NonNull Attachment attachment) {
        super("bucket:url:upload:generate");
        this.id = attachment.getId();
        this.name = attachment.getName();
        this.type = attachment.getType();
        this.size = attachment.getSize();
    }
}
