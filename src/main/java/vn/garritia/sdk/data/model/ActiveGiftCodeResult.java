/*
 * Plain holder with no Gson annotations, filled through its setters; status is false and message
 * is null until set.
 */
package vn.garritia.sdk.data.model;

/**
 * What doActiveGiftCode hands to the game: the redeem status and, on success, the server's data
 * text, otherwise its error message.
 */
public class ActiveGiftCodeResult {

    private boolean status;

    private String message;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
