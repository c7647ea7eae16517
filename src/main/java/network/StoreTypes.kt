package network

import java.io.InputStream
import java.io.OutputStream

// Where an update's new data goes: Engine writes it to the store file.
interface WriteScope<T> {
    suspend fun write(data: T)
}

// One migration, run over the data on the first read when shouldTransform says so.
interface DataTransform<T> {
    suspend fun shouldTransform(data: T): Boolean
    suspend fun transform(data: T): T
    suspend fun cleanUp()
}

// The store file's format. defaultValue stands for a file that doesn't exist yet.
interface Serializer<T> {
    val defaultValue: T
    suspend fun readFrom(input: InputStream): T
    suspend fun writeTo(data: T, output: OutputStream)
}
