/*
 * Base list adapter that inflates one layout for every row and keeps a holder, made by the
 * subclass, in each row view's tag. getView reuses a recycled view when one is given, or else
 * inflates and tags a new one. It then passes the item, the position and the holder to
 * bindViewHolder. Replacing the list through setItems notifies observers so the list redraws.
 */
package rtsp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class BaseItemAdapter <T, H> constructor(
        context: Context,
        layoutId: Int,
        items: List<T>
        ) : BaseAdapter() {
        private val inflater: LayoutInflater
        private var itemList : List<T>
        private val layoutId : Int

        fun getItems(): List<T> {
                return this.itemList
        }

        public override fun getCount(): Int {
                return this.itemList.size
        }

        public override fun getItem(position:Int): T {
                return this.itemList.get(position)
        }

        /**
         * The position doubles as the id, so an item's id changes whenever it moves in the list.
         */
        public override fun getItemId(position: Int): Long {
                return position.toLong()
        }

        public override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
                val item = this.getItem(position) as T
                var view : View? = convertView
                // Only newly inflated views get a holder. A reused convertView must already carry
                // a holder from createHolder, or the cast to H fails.
                if (view == null) {
                        view = this.inflater.inflate(layoutId, parent, false)
                        view!!.setTag(this.createHolder(view!!))
                }

                this.bindViewHolder(item, position, view!!.tag as H)
                return view
        }

        abstract fun bindViewHolder(item: T, position: Int, holder: H)

        abstract fun createHolder(view: View): H

        fun setItems(value: List<T>) {
                this.itemList = value
                this.notifyDataSetChanged()
        }

        /**
         * The fields have no initializers and get their values only here, from the constructor
         * arguments.
         */
        init {
                this.itemList = items
                this.inflater = LayoutInflater.from(context)
                this.layoutId = layoutId
        }
}
