package app.zenlato

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
