package app.reflect.classes

import declarations.ClassDescriptor

interface ClassDescriptorProvider {
    val classDescriptor: ClassDescriptor
}
