/*
 * A fixed-capacity byte FIFO whose write and read are synchronized on the instance, so one thread
 * can write while another reads. head is the next write slot and count is the number of stored
 * bytes, so the oldest byte sits count slots behind head.
 */
package io.chirp.audio

class RingBuffer(private val capacity: Int) {

    private val buffer = ByteArray(capacity)
    private var head = 0
    private var count = 0

    @Synchronized
    fun write(newElements: ByteArray, length: Int): Boolean {
        // Writes are all-or-nothing: a write that does not fit is rejected and never overwrites
        // unread bytes.
        if (length > (capacity - count)) return false
        for (index in 0..length - 1) {
            buffer[head] = newElements[index]
            head = ((head + 1) % capacity)
            count++
            if (count > capacity) {
                count = capacity
            }
        }
        return true
    }

    @Synchronized
    fun read(length: Int, into: ByteArray): Boolean {
        if (length > count) return false
        var pointer = head - count
        // Example: with capacity 8, head 2 and count 5, reading starts at index 5 and goes 5, 6,
        // 7, 0, 1.
        pointer = if (pointer < 0) (capacity + pointer) else pointer
        for (i in 0..length - 1) {
            into[i] = buffer[pointer]
            pointer++
            pointer = pointer % capacity
        }
        count -= length
        return true
    }

}
