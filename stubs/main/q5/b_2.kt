// Stand-in for the Flutter Application base, under the name its caller uses (q5.b_2).
package q5

import android.app.Application

open class b_2 : Application()
