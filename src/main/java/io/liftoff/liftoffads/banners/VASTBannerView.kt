/*
 * Declares the file-private log tag for VAST banner views.
 */
package io.liftoff.liftoffads.banners

private const val TAG = "VASTBannerView"
