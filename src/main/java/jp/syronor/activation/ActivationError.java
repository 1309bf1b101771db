/*
 * An immutable pair of an error code and its detail text, both fixed at construction and never
 * changed.
 */
package jp.syronor.activation;

/**
 * An error recorded by an activation screen through SyronorContainer.addError.
 * sendMail writes each one as code:"info".
 */
public class ActivationError {
    public final String code;
    public final String info;

    public ActivationError(String code, String info) {
        this.code = code;
        this.info = info;
    }
}
