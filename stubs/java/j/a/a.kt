// Stand-in for the obfuscated Timber facade `j.a.a` that the code calls: each call is handed on
// to timber.log.Timber (a = d, c = e, d = e(t), e = e(t, msg), f = i, g = w(t), h = plant, i = v,
// j = w); `b_2` is Timber's DebugTree with `m` as its log method.
package j.a

import timber.log.Timber

class a {
    companion object {
        @JvmStatic fun a(message: String?, vararg args: Any?) = Timber.d(message, *args)
        @JvmStatic fun c(message: String?, vararg args: Any?) = Timber.e(message, *args)
        @JvmStatic fun d(t: Throwable?) = Timber.e(t)
        @JvmStatic fun e(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
        @JvmStatic fun f(message: String?, vararg args: Any?) = Timber.i(message, *args)
        @JvmStatic fun g(t: Throwable?) = Timber.w(t)
        @JvmStatic fun h(tree: Timber.Tree) = Timber.plant(tree)
        @JvmStatic fun i(message: String?, vararg args: Any?) = Timber.v(message, *args)
        @JvmStatic fun j(message: String?, vararg args: Any?) = Timber.w(message, *args)
    }

    /** The same facade reached as `j.a.a.a` (Kotlin `import j.a.a.a`). */
    object a {
        @JvmStatic fun a(message: String?, vararg args: Any?) = Timber.d(message, *args)
    }

    open class b_2 : Timber.DebugTree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = m(priority, tag, message, t)

        protected open fun m(priority: Int, tag: String?, message: String, t: Throwable?) = super.log(priority, tag, message, t)
    }
}
