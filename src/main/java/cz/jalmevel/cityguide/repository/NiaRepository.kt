package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import cz.jalmevel.cityguide.model.EshopBuyRes
import cz.jalmevel.cityguide.model.EshopCustomPaymentRes
import cz.jalmevel.cityguide.model.EshopDetailRes
import cz.jalmevel.cityguide.model.EshopRes
import cz.jalmevel.cityguide.model.NiaEnvelope
import cz.jalmevel.cityguide.model.NiaRegisterRes
import cz.jalmevel.et_kutils.network.vo.Resource
import dev.turingcomplete.kotlinonetimepassword.HmacAlgorithm
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import okhttp3.ResponseBody
import java.util.concurrent.TimeUnit

/**
 * Singleton facade for NIA registration and login and for e-shop listing, detail, demo deletion,
 * payment history, payment and purchase. Each method builds a new flow from a top-level function
 * and wraps it with asLiveData, so every call yields an independent LiveData whose work starts
 * when it is observed. The object also holds one shared TOTP configuration.
 */
object NiaRepository {


    /**
     * Codes change every 30 seconds, are six digits long and use HMAC-SHA1. Any generator or
     * verifier using this config must agree on all three values, or codes will not match.
     */
    val otpConfig = TimeBasedOneTimePasswordConfig(
        timeStep = 30,
        timeStepUnit = TimeUnit.SECONDS,
        codeDigits = 6,
        hmacAlgorithm = HmacAlgorithm.SHA1
    )

    fun registrationNIA(req: NiaEnvelope): LiveData<Resource<NiaEnvelope>> {
        return registrationFlow(req).asLiveData()
    }

    fun loginNIA(niaRegRes: NiaRegisterRes): LiveData<Resource<NiaEnvelope>> {
        return loginFlow(niaRegRes).asLiveData()
    }

    fun eshop(): LiveData<Resource<EshopRes>> {
        return eshopFlow().asLiveData()
    }

    /**
     * Returns the raw response body rather than a parsed model.
     */
    fun eshopDeleteDemo(): LiveData<Resource<ResponseBody>> {
        return eshopDeleteDemoFlow().asLiveData()
    }


    fun eshopDetail(id: String): LiveData<Resource<EshopDetailRes>> {
        return eshopDetailFlow(id).asLiveData()
    }

    fun paymentHistory(): LiveData<Resource<EshopCustomPaymentRes>> {
        return paymentHistoryFlow().asLiveData()
    }

    /**
     * The amount is an Int and the variable symbol is a String, passed unchanged to payFlow.
     */
    fun pay(amount: Int, variableSymbol: String): LiveData<Resource<EshopBuyRes>> {
        return payFlow(amount, variableSymbol).asLiveData()
    }

    fun buy(id: String): LiveData<Resource<EshopBuyRes>> {
        return buyFlow(id).asLiveData()
    }
}
