package br.garneza.player

// Sample catalogue shown until the first list is imported; isDemo keeps it off the disk.
object Demo {
    private const val series = "demo:series:sertao"

    val items = listOf(
        Media("demo:movie:rio", "Rio ao Entardecer", "movie", "Filmes", artwork = "rio", backdrop = "rio",
            summary = "Uma tarde de verão atravessa a cidade, do morro ao mar.", year = "2024", rating = "8.2", duration = "1h 38min", isDemo = true),
        Media(series, "Histórias do Sertão", "series", "Séries", artwork = "sertao", backdrop = "sertao",
            summary = "Famílias do interior contam como a seca e a festa moldam a vida.", year = "2023", rating = "8.6", seriesID = series, isDemo = true),
        Media("demo:episode:sertao:1", "Chegada da chuva", "series", "Séries", artwork = "sertao", backdrop = "sertao",
            summary = "A primeira chuva do ano muda tudo no povoado.", duration = "48min", seriesID = series, season = 1, episode = 1, isDemo = true),
        Media("demo:live:news", "Notícias 24h", "live", "Notícias", artwork = "news", isDemo = true),
        Media("demo:live:sport", "Esporte Brasil", "live", "Esportes", artwork = "sport", isDemo = true),
        Media("demo:live:kids", "Turma Kids", "live", "Infantil", artwork = "kids", isDemo = true),
        Media("demo:live:culture", "Cultura Viva", "live", "Cultura", artwork = "culture", isDemo = true),
        Media("demo:live:ocean", "Oceano", "live", "Documentários", artwork = "ocean", isDemo = true),
        Media("demo:live:forest", "Floresta", "live", "Documentários", artwork = "forest", isDemo = true),
        Media("demo:live:city", "Cidade Agora", "live", "Notícias", artwork = "city", isDemo = true),
    )
}
