package com.appodeal.ads.services.stack_analytics.event_service

import android.util.Log
import com.appodeal.ads.services.stack_analytics.StackAnalyticsService.Companion as logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

// serialize payload to byte array
// returns empty byte array if an exception occurs
fun PayloadSource.serialize(): ByteArray {
    var byteArrayOutputStream: ByteArrayOutputStream? = null
    var objectOutputStream: ObjectOutputStream? = null
    return try {
        // create output stream
        byteArrayOutputStream = ByteArrayOutputStream()
        // Failing here leaves only the byte stream open, which the finally block then closes.
        objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        // write payload to output stream
        objectOutputStream.writeObject(getPayload())
        // get byte array
        byteArrayOutputStream.toByteArray() ?: ByteArray(0)
    } catch (throwable: Throwable) {
        // Any failure, such as a value that is not Serializable, yields an empty array instead of
        // throwing.
        logger.log(throwable)
        // return empty byte array
        ByteArray(0)
    } finally {
        // close streams
        objectOutputStream?.closeQuietly() ?: byteArrayOutputStream?.closeQuietly()
    }
}

// deserialize byte array to payload
// returns empty map if exception occurs
fun deserialize(bytes: ByteArray): Map<String, Any?> {
    var byteArrayInputStream: ByteArrayInputStream? = null
    var objectInputStream: ObjectInputStream? = null
    return try {
        // create input streams
        byteArrayInputStream = ByteArrayInputStream(bytes)
        // Invalid or empty bytes throw here and end up as an empty map.
        objectInputStream = ObjectInputStream(byteArrayInputStream)
        // read payload from input stream
        val readObject = objectInputStream.readObject()
        // return payload
        (readObject as? Map<String, Any?>) ?: mapOf()
    } catch (throwable: Throwable) {
        logger.log(throwable)
        // empty map
        mapOf()
    } finally {
        // close streams
        objectInputStream?.closeQuietly() ?: byteArrayInputStream?.closeQuietly()
    }
}

/**
 * Close failures are only logged, so cleanup never throws.
 */
fun Closeable?.closeQuietly() {
    runCatching {
        this?.close()
    }.onFailure {
        Log.d("StackAnalytics", "Exception", it)
    }
}
