package com.garvozo.alarming.notification.sip.profile

import com.garvozo.ignition.gateway.config.actions.ResourceAction

/**
 * Renders a create request as its path name wrapped in double quotes, e.g. "Main".
 */
internal object QuotedRequestName : (ResourceAction.CreateRequest) -> CharSequence {
    override fun invoke(request: ResourceAction.CreateRequest): CharSequence = "\"${request.path().name}\""
}
