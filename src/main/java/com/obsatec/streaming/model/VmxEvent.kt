/*
 * An empty class that declares no members or behaviour.
 */
package com.obsatec.streaming.model

class VmxEvent
