/*
 * Accepts one error entry to store; the signature offers no result and no completion.
 */
package com.belmerix.database.data_source

import com.belmerix.database.entity.error_record.ErrorRecord

interface IErrorRecordDataSource {
    fun save(errorRecord: ErrorRecord)
}
