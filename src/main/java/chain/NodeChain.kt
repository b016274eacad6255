/*
 * Holds the first and last UiNode of a LayoutNode's chain.
 */
package chain

import ui.UiNode

class NodeChain(val head: UiNode, val tail: UiNode)
