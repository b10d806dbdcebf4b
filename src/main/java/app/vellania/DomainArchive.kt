/*
 * The downloaded blocklists as a sorted array of 64-bit name hashes in the app's own storage, plus
 * the raw rule lines (~keyword, !trigger, /regex/) of the rule source in a text file beside it.
 * ListUpdater merges into both; Blocklist reads both back.
 */
package app.vellania

import android.content.Context
import java.io.File
import java.nio.ByteBuffer

object DomainArchive {
    fun file(c: Context) = File(c.filesDir, "archive.bin")
    fun rulesFile(c: Context) = File(c.filesDir, "rules.txt")

    /** 64-bit FNV-1a of the name's UTF-8 bytes. */
    fun hash(s: String): Long {
        var h = -0x340d631b7bdddcdbL
        for (b in s.toByteArray(Charsets.UTF_8)) { h = h xor (b.toLong() and 0xff); h *= 0x100000001b3L }
        return h
    }

    /** Sorted hashes; empty when there is no archive yet. */
    fun read(c: Context): LongArray {
        val f = file(c)
        if (!f.exists()) return LongArray(0)
        val buf = ByteBuffer.wrap(f.readBytes())
        return LongArray(buf.remaining() / 8) { buf.long }
    }

    fun contains(a: LongArray, h: Long) = java.util.Arrays.binarySearch(a, h) >= 0

    /** Merges the first n hashes into the archive, sorted without repeats; returns the total. */
    @Synchronized
    fun merge(c: Context, add: LongArray, n: Int): Int {
        val all = read(c) + add.copyOf(n)
        all.sort()
        var k = 0
        for (i in all.indices) if (k == 0 || all[i] != all[k - 1]) all[k++] = all[i]
        val buf = ByteBuffer.allocate(k * 8)
        for (i in 0 until k) buf.putLong(all[i])
        write(file(c), buf.array())
        return k
    }

    /** Adds rule lines not yet stored; the file is rewritten only when something is new. */
    @Synchronized
    fun mergeRules(c: Context, rules: List<String>) {
        val f = rulesFile(c)
        val have = LinkedHashSet(if (f.exists()) f.readLines() else emptyList())
        if (have.addAll(rules.filter { it.isNotBlank() }))
            write(f, have.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8))
    }

    private fun write(f: File, bytes: ByteArray) {
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(f)) { f.writeBytes(bytes); tmp.delete() }
    }
}
