/*
 * Checks that a user submission is sent as one multipart POST to the local server. The task is
 * given the server URL, a submission with a photo attachment and an observer. The test waits for
 * the observer's completion callback, then looks in the posted body for each field, the location,
 * the app id and the file contents.
 */
package com.obdaro.android.mln.ugc

import android.location.Location
import android.webkit.MimeTypeMap
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.idleUntil
import com.google.common.base.Optional
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UGCSubmissionTaskTest {
    /**
     * A fresh server is started before each test and stopped after it.
     */
    private lateinit var server: ContentServer

    @Before
    fun startServer() {
        server = ContentServer.start(0)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun aSubmissionPostsItsFieldsAndFileWithTheLocationAndAppId() {
        // Registers jpg in the shadow MIME map so a lookup by the photo's extension finds
        // image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        // The location is global app state the task reads; it must show up in the body as 39.78
        // and -89.65.
        AppStateManager.detectedLocation = Location("test").apply { latitude = 39.78; longitude = -89.65 }
        // Plain-text contents let the file be found in the body; the part is named submission.jpg,
        // not after this temp file.
        val photo = File.createTempFile("ugc", ".jpg").apply { writeText("PHOTO-BYTES") }
        val submission = UGCSubmission("Flooded road", "Water over Main St", "reader@example.com",
            Optional.of(UGCAttachmentInfo(photo.path, UGCAttachmentInfo.Type.PHOTO, photo.length(), Optional.of("image/jpeg"))))
        // Only the two terminal callbacks set the outcome, so it stays null until the task ends
        // either way.
        var outcome: String? = null
        val observer = object : UGCSubmissionTask.UGCSubmissionObserver {
            override fun onStarted() {}
            override fun onProgress(progress: Long, total: Long) {}
            override fun onCompleted() { outcome = "completed" }
            override fun onFailed() { outcome = "failed" }
        }

        UGCSubmissionTask(RuntimeEnvironment.getApplication(), server.baseUrl() + "/ugc/submit", submission, observer).execute()
        // Idling the main looper lets the callbacks be delivered; the wait fails after 20 seconds.
        idleUntil { outcome != null }

        assertEquals("completed", outcome)
        // single() fails if the task posted more than once.
        val body = server.posts.postsTo("/ugc/submit").single().text()
        // Each string must appear in the body: field names, values, the sample app id 1316, the
        // coordinates and the file part with its contents.
        for (part in listOf("name=\"subject\"", "Flooded road", "Water over Main St", "reader@example.com",
                "name=\"app_id\"", "1316", "name=\"lat\"", "39.78", "-89.65",
                "name=\"userfile\"; filename=\"submission.jpg\"", "PHOTO-BYTES")) {
            assertTrue(part, body.contains(part))
        }
    }
}
