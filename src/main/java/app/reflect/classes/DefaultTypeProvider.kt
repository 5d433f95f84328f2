package app.reflect.classes

import types.SimpleType

interface DefaultTypeProvider {
    val defaultType: SimpleType
}
