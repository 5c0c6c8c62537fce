package app.ui.state;

/** 화면 요소의 가시성 상태를 나타내는 열거형. 표시 및 숨김과 전환 중 상태를 구분한다. */
public enum VisibilityState {
    /**
     * Each settled state comes right before its own transitional state. Code using ordinal()
     * depends on this order.
     */
    Show,
    Showing,
    Dismiss,
    Dismissing
}
