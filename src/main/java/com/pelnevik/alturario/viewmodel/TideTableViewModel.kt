package com.pelnevik.alturario.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.pelnevik.alturario.data.Tide
import com.pelnevik.alturario.data.TideRepository

class TideTableViewModel(private val tideRepository: TideRepository) : ViewModel() {

    // Using LiveData and caching what allTides returns has several benefits:
    // - We can put an observer on the data (instead of polling for changes) and only update the
    //   the UI when the data actually changes.
    // - Repository is completely separated from the UI through the ViewModel.
    val allTides: LiveData<List<Tide>> = tideRepository.allTides.asLiveData()

}
