package network

interface WriteScope<T> {
    suspend fun write(data: T)
}

interface DataTransform<T> {
    suspend fun shouldTransform(data: T): Boolean
    suspend fun transform(data: T): T
    suspend fun cleanUp()
}
