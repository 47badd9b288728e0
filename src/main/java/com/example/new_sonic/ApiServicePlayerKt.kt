package com.example.new_sonic

fun Map<String, Any>.toChannelItem(): ChannelItem {
        return ChannelItem(
            id = when (val idValue = this["id"]) {
                is Number -> idValue.toInt() // Converte Double ou Int para Int
                is String -> idValue.toIntOrNull() ?: 0 // Converte String para Int, padrão 0 se falhar
                else -> 0 // Valor padrão se for nulo ou outro tipo
            },
            displayName = this["displayName"] as? String ?: "Unknown",
            icon = this["icon"] as? String,
            sourceUrl = this["source_url"] as? String ?: ""
        )
    }

fun Map<String, Any>.toCategoryItem(): CategoryItem {
        val itemList = this["items"] as? List<Map<String, Any>>
        val channelItems = itemList?.map { it.toChannelItem() } ?: emptyList()
        return CategoryItem(
            id = (this["id"] as? Number)?.toInt() ?: 0, // Converte para Int, padrão 0 se falhar
            name = this["name"] as? String ?: "No name",
            items = channelItems
        )
    }

fun HashMap<String, Any>.toMovieItem(): MovieItem {
        // Verifica o mapeamento entre as chaves do HashMap e as propriedades do MovieItem
        return MovieItem(
            id = this["id"] as? Int ?: 0,
            displayName = this["displayName"] as? String ?: "Unknown",
            sourceUrl = this["sourceUrl"] as? String ?: ""
        )
    }
