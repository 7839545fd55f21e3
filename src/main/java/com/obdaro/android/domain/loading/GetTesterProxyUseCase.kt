/*
 * Exposes the tester repository's proxy lookup as an injectable callable, passing the caller's
 * context through.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import com.obdaro.android.data.tester.TesterRepository
import java.net.Proxy
import javax.inject.Inject

class GetTesterProxyUseCase @Inject constructor(
    private val repository: TesterRepository
){

    operator fun invoke(context: Context): Proxy = repository.loadProxy(context)
}
