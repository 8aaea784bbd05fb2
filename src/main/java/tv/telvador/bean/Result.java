/*
 * Generic envelope for backend replies: an Integer result code, which may be null, beside a typed
 * content payload.
 */
package tv.telvador.bean;

public class Result<T> {

    private Integer result;
    private T content;

    public Integer getResult() {
        return result;
    }

    public T getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Result{" +
                "result=" + result +
                ", content=" + content +
                '}';
    }
}
