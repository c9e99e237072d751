package io.elevenlabs.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

// Upcast to Flow so the lifecycle library's conversion is used instead of this extension
fun <T> StateFlow<T>.asLiveData(): LiveData<T> = (this as Flow<T>).asLiveData()
