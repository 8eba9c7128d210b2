/*
 * Fetches the news list and exposes it, or an error message, as LiveData. loadNews sends the
 * request with Basic credentials on the IO scheduler and handles the reply on the main thread. A
 * successful reply fills newsMLD; a failure fills errorMLD. Subscriptions are kept in disposables
 * and cleared in onCleared.
 */
package dratabex.fr.ad.news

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
import dratabex.fr.ad.api.model.News

class NewsViewModel: ViewModel() {

    private val adService = AdService.service

    private val disposables = CompositeDisposable()

    private val newsMLD = MutableLiveData<List<News>>()

    private val errorMLD = MutableLiveData<ApiError>()

    fun getNews(): LiveData<List<News>> {
        return newsMLD
    }

    fun getError(): LiveData<ApiError> {
        return errorMLD
    }

    fun loadNews() {
        val disposable = adService.news(Credentials.basic("API_LOGIN_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            if (result.success) {
                                // A reply whose success flag is false posts nothing, so neither
                                // LiveData changes.
                                newsMLD.postValue(result.result)
                            }
                        },
                        { throwable ->
                            if (throwable is UnknownHostException) {
                                // UnknownHostException means the host name could not be resolved,
                                // so the message points to the connection.
                                errorMLD.postValue(ApiError("Impossible de charger les actualités, vérifiez votre connexion internet"))
                            } else {
                                errorMLD.postValue(ApiError("Impossible de charger les actualités, une erreur est survenue"))

                            }
                        }
                )

        // Each call adds a separate subscription; repeated calls are not merged.
        disposables.add(disposable)
    }

    override fun onCleared() {
        // Disposing pending requests here stops them from posting into a ViewModel that has been
        // cleared.
        disposables.clear()
        super.onCleared()
    }
}
