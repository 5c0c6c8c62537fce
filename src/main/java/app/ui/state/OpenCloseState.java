package app.ui.state;

/** 열림/닫힘 상태를 나타내는 열거형. 열림 및 닫힘과 전환 중 상태를 구분한다. */
public enum OpenCloseState {
    /**
     * The order differs from VisibilityState: both settled states come before the transitional
     * ones.
     */
    Open,
    Close,
    Opening,
    Closing
}
