/*
 * One word entry; only nigate and training can be reassigned after construction.
 */
package com.ralrenix.kei.jpvocabulary

data class Vocabulary(
    val id: String,
    val word: String,
    val hiragana: String,
    val meaning: String,
    var nigate: Boolean,
    var training: MutableList<TrainingHistory>
)
