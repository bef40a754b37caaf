// Stand-in for DataReporter (com.iget.datareporter), whose storage is native code: each pushed
// record is a file under the reporter's path; once started, and when woken or at its interval, the
// oldest records (up to the report count) go to IReport.upload as one batch. A batch's files are
// deleted on uploadSucess; after uploadFailed they are sent again once the retry interval has passed.
// Records older than the expiry time are dropped, and the oldest ones when the files pass the size.
package com.iget.datareporter

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DataReporter private constructor(private val dir: File, private val report: IReport) {
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "DataReporter").apply { isDaemon = true } }
    private var expiredSeconds = 0L
    private var reportCount = 1
    private var intervalMs = 0L
    private var maxSize = Long.MAX_VALUE
    private var retrySeconds = 0L
    private var started = false
    private var sequence = 0L
    private var nextId = 0L
    private var retryAt = 0L
    private val sending = HashMap<Long, List<File>>()

    fun setExpiredTime(seconds: Long) { expiredSeconds = seconds }

    fun setReportCount(count: Int) { reportCount = count }

    fun setReportingInterval(ms: Long) { intervalMs = ms }

    fun setFileMaxSize(bytes: Int) { maxSize = bytes.toLong() }

    fun setRetryInterval(seconds: Long) { retrySeconds = seconds }

    fun push(data: ByteArray) = worker.execute {
        File(dir, "%013d-%06d".format(System.currentTimeMillis(), sequence++)).writeBytes(data)
    }

    fun start() {
        started = true
        if (intervalMs > 0) worker.scheduleWithFixedDelay(::send, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
        reaWaken()
    }

    fun reaWaken() = worker.execute(::send)

    fun uploadSucess(id: Long) = worker.execute { sending.remove(id)?.forEach { it.delete() } }

    fun uploadFailed(id: Long) = worker.execute {
        sending.remove(id)
        retryAt = System.currentTimeMillis() + retrySeconds * 1000
        worker.schedule(::send, retrySeconds, TimeUnit.SECONDS)
    }

    private fun send() {
        if (!started || sending.isNotEmpty() || System.currentTimeMillis() < retryAt) return
        val now = System.currentTimeMillis()
        val files = (dir.listFiles() ?: return).sortedBy { it.name }.filter { file ->
            (expiredSeconds <= 0 || file.lastModified() >= now - expiredSeconds * 1000).also { if (!it) file.delete() }
        }.toMutableList()
        var size = files.sumOf { it.length() }
        while (size > maxSize && files.isNotEmpty()) {
            val file = files.removeAt(0)
            size -= file.length()
            file.delete()
        }
        val batch = files.take(reportCount)
        if (batch.isEmpty()) return
        val id = ++nextId
        sending[id] = batch
        report.upload(id, batch.map { it.readBytes() }.toTypedArray())
    }

    companion object {
        @JvmStatic
        fun makeDataReporter(tag: String, path: String, key: String, report: IReport): DataReporter =
            DataReporter(File(path, tag).apply { mkdirs() }, report)
    }
}
