package app.ui.state;

/**
 * 드래그 제스처가 어느 방향인지 나타내는 열거형.
 */
public enum DragDirection {
    /**
     * Each name gives the direction of the movement; DragToBottom is the downward counterpart of
     * DragToUp.
     */
    DragToUp,
    DragToBottom,
    DragToLeft,
    DragToRight
}
