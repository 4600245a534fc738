/*
 * Exposes only a read-only LiveData holding fixed text, which HomeFragment observes without using
 * it.
 */
package com.gallabex.guqin.page1

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
}
