/*
 * Reads a UPnP service description and reports which Seek time units, REL_TIME or ABS_TIME, the
 * Seek action's Unit argument allows. A parse error, a failed check or a missing piece on the path
 * from the action to its state variable yields null. An empty list means the description has no
 * Seek action.
 */
@file:JvmName("CastSeekControllerKt")

package com.jp.runtime.shell

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

internal fun castSeekUnits(
    text: String,
    factory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance(),
): List<String>? = runCatching {
    // Oversized input, or input that contains a DOCTYPE, fails the require and so returns null.
    require(text.length <= 256 * 1024 && !text.contains("<!DOCTYPE", true))
    factory.isNamespaceAware = true
    listOf(
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
    ).forEach { runCatching { factory.setFeature(it, false) } }
    val document = factory.newDocumentBuilder().apply {
        setEntityResolver { _, _ -> InputSource(StringReader("")) }
    }.parse(InputSource(StringReader(text)))
    val root = document.documentElement
    require(root.localName == "scpd")
    val actionList = root.childrenNamed("actionList").firstOrNull() ?: return@runCatching null
    val action = actionList.childrenNamed("action")
        .firstOrNull { it.text("name") == "Seek" }
        ?: return@runCatching emptyList()
    val unit = action.childrenNamed("argumentList").firstOrNull()
        ?.childrenNamed("argument")
        ?.firstOrNull { it.text("name") == "Unit" }
        ?: return@runCatching null
    val related = unit.text("relatedStateVariable") ?: return@runCatching null
    val variable = root.childrenNamed("serviceStateTable").firstOrNull()
        ?.childrenNamed("stateVariable")
        ?.firstOrNull { it.text("name") == related }
        ?: return@runCatching null
    val allowed = variable.childrenNamed("allowedValueList").firstOrNull()
        ?.childrenNamed("allowedValue")
        ?.map { it.textContent.trim() }
        ?: return@runCatching null
    // The order is fixed, not taken from the document: allowed values [ABS_TIME, REL_TIME] give
    // [REL_TIME, ABS_TIME].
    listOf("REL_TIME", "ABS_TIME").filter(allowed::contains)
}.getOrNull()

/**
 * Looks at direct children only, matching the local name or, without namespace info, the tag name.
 */
private fun org.w3c.dom.Element.childrenNamed(name: String) = childNodes.let { nodes ->
    (0 until nodes.length).mapNotNull { nodes.item(it) as? org.w3c.dom.Element }
        .filter { (it.localName ?: it.tagName) == name }
}

private fun org.w3c.dom.Element.text(name: String) = childrenNamed(name).firstOrNull()?.textContent?.trim()
