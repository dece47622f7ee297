/*
 * Holds no fields; it is serializable but carries no data.
 */
package com.solrito.commentsoldkit.entities

import java.io.Serializable

class CSImages : Serializable
