<#import "template.ftl" as layout>
<@layout.registrationLayout; section>
    <#if section = "header">
        ${msg("groupSelectionTitle")}
    <#elseif section = "form">
        <form id="kc-group-selection-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <div class="${properties.kcFormGroupClass!}">
                <label for="groupSelected" class="${properties.kcLabelClass!}">${msg("groupSelectionLabel")}</label>
                <select id="groupSelected" name="groupSelected" class="${properties.kcInputClass!}">
                    <#list groupsToSelect as group>
                        <option value="${group}">${group}</option>
                    </#list>
                </select>
            </div>
            <div class="${properties.kcFormGroupClass!}">
                <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" type="submit" value="${msg("doSubmit")}"/>
            </div>
        </form>
    </#if>
</@layout.registrationLayout>
