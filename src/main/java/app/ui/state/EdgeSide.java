package app.ui.state;

/**
 * 화면 테두리(좌/우/상/하)를 나타내는 열거형.
 */
public enum EdgeSide {
    /**
     * Code using ordinal() or values() depends on this order, so add new sides at the end.
     */
    Left,
    Right,
    Top,
    Bottom
}
