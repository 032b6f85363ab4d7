package com.cyvevan.data.sync

/**
 * Серверный «уровень пирамиды» хранится как 0..4; на клиенте — как размер сетки
 * (16/8/4/2/1): level 0 = 16 … level 4 = 1.
 */
fun schemaLevelToSize(schema: Int): Int = when (schema) {
    0 -> 16
    1 -> 8
    2 -> 4
    3 -> 2
    4 -> 1
    else -> schema // прочие значения без изменений
}

/**
 * Inverse of schemaLevelToSize; unknown sizes pass through unchanged, e.g. 3 stays 3.
 */
fun sizeToSchemaLevel(size: Int): Int = when (size) {
    1 -> 4
    2 -> 3
    4 -> 2
    8 -> 1
    16 -> 0
    else -> size
}
