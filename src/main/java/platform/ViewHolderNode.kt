/*
 * A UiNode that carries an Android View alongside its kind bits.
 */
package platform

import android.view.View
import ui.UiNode

class ViewHolderNode(kindSet: Int, val view: View) : UiNode(kindSet)
