/*
 * Checks the waste repository's yard detail against a local WasteServer in one fixed sequence:
 * signed out, signed in after a submission, an unknown yard, then bad and missing credentials. The
 * steps depend on their order. The registration and token stored in NiaPrefs make the later calls
 * authenticated, and the last two steps take them away one at a time.
 */
package cz.jalmevel.cityguide.repository

import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.NiaJWTTokenRes
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.et_kutils.network.vo.Status
import cz.melvavan.repository.await
import cz.melvavan.tourserver.WasteServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WasteRepositoryTest {

    @Test
    fun yardDetailSignedOutAndInAnUnknownYardAndAnExpiredToken() {
        // start returns the base URL with a trailing slash, so paths such as "nia/" are appended
        // directly. Both the waste API and the login URL must point at it before any repository
        // call.
        val base = WasteServer().start()
        c.wasteBaseUrl = base
        RC.nia.loginBaseUrl = "${base}nia/"

        val signedOut = WasteRepository.yardDetail("plana").await()
        val yard = signedOut.data?.body?.collectionYard
        // Signed out, the detail still succeeds and describes the yard, but canAccess is false.
        assertEquals(Status.SUCCESS to false, signedOut.status to signedOut.data?.body?.canAccess)
        assertEquals("Sběrný dvůr Planá" to "${base}files/images/dvur-2.png", yard?.name to yard?.images?.get(1)?.url)

        // Storing both the token and the registration is what makes WasteAccess.currentOwner
        // non-null, which the flow state below needs.
        val registration = NiaSignIn.register("Jana Nováková").await().data!!
        NiaPrefs.niaJWTTokenRes = NiaJWTTokenRes(registration.token)
        NiaPrefs.setNiaRegRes(registration)
        val state = WasteFlowState(WasteAccess.currentOwner()!!, "plana", mapOf("sut" to 120.0), licensePlate = "1AB2345")
        val id = WasteRepository.submit(state).await().data
        val signedIn = WasteRepository.yardDetail("plana").await().data?.body
        assertEquals(true, signedIn?.canAccess)
        val submission = signedIn?.wasteSubmission
        // The yard detail now carries the submission just made, with the id that submit returned.
        assertEquals(listOf(id, mapOf("sut" to 120.0), "1AB2345"), listOf(submission?.id, submission?.quantities, submission?.licensePlate))

        // An unknown yard id comes back as ERROR carrying the server's message, not as an
        // exception.
        val unknown = WasteRepository.yardDetail("nikde").await()
        assertEquals(Status.ERROR, unknown.status)
        assertTrue(unknown.message!!.contains("Sběrný dvůr nenalezen"))

        // A token the server rejects maps to ERROR_AUTHORIZATION. With the registration also
        // cleared, the call fails with NoRegistrationException instead.
        NiaPrefs.niaJWTTokenRes = NiaJWTTokenRes("neplatny")
        assertEquals(Status.ERROR_AUTHORIZATION, WasteRepository.yardDetail("plana").await().status)
        NiaPrefs.setNiaRegRes(null)
        assertTrue(WasteRepository.yardDetail("plana").await().exception is NoRegistrationException)
    }
}
