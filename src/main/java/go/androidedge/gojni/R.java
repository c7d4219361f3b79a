package go.androidedge.gojni;

public final class R {
    private R() {}
}
