// Stand-in for the RenderScript runtime's exception type.
package androidx.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String message) {
        super(message);
    }
}
