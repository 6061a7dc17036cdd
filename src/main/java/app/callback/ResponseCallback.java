/*
 * Callback pair that receives either a response's text or an error message.
 */
package app.callback;

public interface ResponseCallback {

    void onSuccess(String info);

    void onFailure(String error);
}
