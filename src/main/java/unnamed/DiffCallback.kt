package unnamed

import androidx.recyclerview.widget.DiffUtil

/** Tells list rows apart by id; a row with the same id and equal contents is not rebound. */
class DiffCallback<T : Item> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem.id == newItem.id

    @Suppress("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}
