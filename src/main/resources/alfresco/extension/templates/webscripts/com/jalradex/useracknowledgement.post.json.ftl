{"user": <#if user??>"${user?json_string}"<#else>null</#if>, "path": <#if path??>"${path?json_string}"<#else>null</#if>}
