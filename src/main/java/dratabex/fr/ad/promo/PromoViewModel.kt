/*
 * Each loadPromos call loads the promotions from AdService.promo. The request runs on an IO
 * thread, and its answer is handled on the main thread. On success it posts the list; on failure
 * it posts a French error message. Subscriptions are cleared with the ViewModel.
 */
package dratabex.fr.ad.promo

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException

import okhttp3.Credentials

import dratabex.fr.ad.api.AdService
import dratabex.fr.ad.api.model.ApiError
import dratabex.fr.ad.api.model.Promo

/**
 * Exposes the promotions and load errors as LiveData, as NewsViewModel does for the news.
 */
class PromoViewModel : ViewModel() {

    private val adService = AdService.service

    private val disposables = CompositeDisposable()

    private val promosMLD = MutableLiveData<List<Promo>>()

    private val errorMLD = MutableLiveData<ApiError>()

    fun getPromos(): LiveData<List<Promo>> {
        return promosMLD
    }

    fun getError(): LiveData<ApiError> {
        return errorMLD
    }

    fun loadPromos() {
        disposables.add(adService.promo(Credentials.basic("API_LOGIN_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result -> if (result.success) promosMLD.postValue(result.result) },
                        { throwable ->
                            val reason = if (throwable is UnknownHostException) "vérifiez votre connexion internet" else "une erreur est survenue"
                            // For example, an UnknownHostException yields "Impossible de charger
                            // les promotions, vérifiez votre connexion internet", while any other
                            // failure ends with "une erreur est survenue".
                            errorMLD.postValue(ApiError("Impossible de charger les promotions, $reason"))
                        }
                ))
    }

    override fun onCleared() {
        // Disposes running requests, so no answer arrives after the screen is gone.
        disposables.clear()
        super.onCleared()
    }
}
