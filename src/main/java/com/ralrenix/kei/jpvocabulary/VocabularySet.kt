/*
 * Groups a read-only list of Vocabulary entries under one category and level.
 */
package com.ralrenix.kei.jpvocabulary

data class VocabularySet(
    val category: String,
    val level: String,
    val vocabulary: List<Vocabulary>
)
