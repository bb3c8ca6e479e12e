/*
 * Callback that receives each fully assembled element layout from ElementsFactory.
 */
package com.norronix.workspace.ui.factory.elements

interface OnElementFactoryListener {
    fun onElementAdded(view: ElementLayout)
}
