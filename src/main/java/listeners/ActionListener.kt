package listeners

/** A dialog's or adapter's callback: [action] takes the key (or item) and the view (or value). */
class ActionListener(@JvmField val action: (Any?, Any?) -> Any?, @JvmField val kind: Int)
