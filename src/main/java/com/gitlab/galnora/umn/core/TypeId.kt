package com.gitlab.galnora.umn.core

/**
 * The type of a document, as [TypeToClassResolver] maps it to a class.
 */
typealias TypeId = Short
