/*
 * Declares the app's drawable icons as lazily built DrawableResource values attached to the empty
 * Res.drawable object, so call sites write Res.drawable.ic_user. Each icon is a single resource
 * item with no qualifiers, and the item's path is built from the icon's name.
 */
@file:OptIn(InternalResourceApi::class)

package keikopos.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Written by hand in place of the Compose resources generator: each icon loads its PNG from the classpath.
object Res {
    object drawable
}

/**
 * The name fills in both the resource id "drawable:<name>" and the file path, so each name must
 * match a PNG file in that drawable folder.
 */
private fun drawable(name: String) = DrawableResource(
    "drawable:$name",
    setOf(ResourceItem(emptySet(), "composeResources/keikopos.composeapp.generated.resources/drawable/$name.png", -1, -1))
)

/**
 * Each value is built by lazy on its first read and then shared by every later read.
 */
val Res.drawable.ic_branch: DrawableResource by lazy { drawable("ic_branch") }
val Res.drawable.ic_credit_card: DrawableResource by lazy { drawable("ic_credit_card") }
val Res.drawable.ic_customer: DrawableResource by lazy { drawable("ic_customer") }
val Res.drawable.ic_folder: DrawableResource by lazy { drawable("ic_folder") }
val Res.drawable.ic_guard: DrawableResource by lazy { drawable("ic_guard") }
val Res.drawable.ic_jenis: DrawableResource by lazy { drawable("ic_jenis") }
val Res.drawable.ic_money: DrawableResource by lazy { drawable("ic_money") }
val Res.drawable.ic_product: DrawableResource by lazy { drawable("ic_product") }
val Res.drawable.ic_shop: DrawableResource by lazy { drawable("ic_shop") }
val Res.drawable.ic_supplier: DrawableResource by lazy { drawable("ic_supplier") }
val Res.drawable.ic_user: DrawableResource by lazy { drawable("ic_user") }
