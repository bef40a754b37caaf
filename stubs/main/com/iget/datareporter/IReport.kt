// Stand-in for DataReporter's IReport (com.iget.datareporter): uploads one batch of pushed
// records and answers DataReporter.uploadSucess or uploadFailed with the batch's id.
package com.iget.datareporter

interface IReport {
    fun upload(id: Long, data: Array<ByteArray>?)
}
