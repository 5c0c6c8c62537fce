/*
 * Base list item with an id, a title and a value of type T; notifyChanged sends (id, value) to a
 * single listener, which setOnChangeListener replaces or clears with null.
 */
package app.ui.param

/**
 * 具有参数更新通知的参数项基类
 * @param id      参数Id
 * @param title   参数标题
 * @param initialValue 参数值
 */
abstract class SettingItem<T : Any>(val id: Int, val title: String, initialValue: T) : MultiTypeAdapter.ItemType(id) {
    private var onChangeListener: ((Int, T) -> Unit)? = null
    
    open var value: T = initialValue

    open fun getDisplayValue(): String = ""

    fun notifyChanged() {
        onChangeListener?.invoke(id, value)
    }

    fun setOnChangeListener(listener: ((Int, T) -> Unit)?) {
        onChangeListener = listener
    }
}
