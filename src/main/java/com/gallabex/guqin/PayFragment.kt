package com.gallabex.guqin

import android.widget.ImageView

/**
 * Holds a view reference globally; set it back to null when that view goes away.
 */
var payButton: ImageView? = null
