/*
 * Holds a word entry plus its type and level; every property is var, so any field can be
 * reassigned in place.
 */
package com.ralrenix.kei.jpvocabulary

data class Trainingdata(var id: String,
                        var word: String,
                        var hiragana: String,
                        var meaning: String,
                        var nigate: Boolean,
                        var training: MutableList<TrainingHistory>,
                        var type: String,
                        var level: String)
