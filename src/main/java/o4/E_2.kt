package o4

fun interface E_2 {
    fun a()
}
