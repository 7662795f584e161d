// Stand-in for the public map tile hosts (OpenStreetMap, CartoDB), which can't be reached here:
// answers /<source>/<z>/<x>/<y>.png on localhost with a 256 px PNG drawn for that tile (dark for
// the source "dark", light otherwise, with the tile's border and its z/x/y).
package tileserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

private const val TILE_SIZE = 256
private val TILE_PATH = Regex("/([A-Za-z0-9_-]+)/(\\d{1,2})/(\\d{1,10})/(\\d{1,10})\\.png")

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val server = startTileServer(args.getOrNull(0)?.toInt() ?: 8090)
    println("Tile server on http://localhost:${server.address.port}")
}

/**
 * Starts the tile server on [port] of localhost (0 picks a free port); stop it with `stop(0)`.
 */
fun startTileServer(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
    server.start()
    return server
}

private fun answer(exchange: HttpExchange) {
    val match = TILE_PATH.matchEntire(exchange.requestURI.path)
    val zoom = match?.groupValues?.get(2)?.toInt() ?: -1
    val x = match?.groupValues?.get(3)?.toLongOrNull() ?: -1
    val y = match?.groupValues?.get(4)?.toLongOrNull() ?: -1
    if (match == null || zoom > 30 || x >= (1L shl zoom) || y >= (1L shl zoom)) {
        exchange.sendResponseHeaders(404, -1)
        return
    }
    val png = drawTile(match.groupValues[1], zoom, x.toInt(), y.toInt())
    exchange.responseHeaders.set("Content-Type", "image/png")
    exchange.sendResponseHeaders(200, png.size.toLong())
    exchange.responseBody.write(png)
}

private fun drawTile(source: String, zoom: Int, x: Int, y: Int): ByteArray {
    val dark = source == "dark"
    val image = BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g.color = if (dark) Color(38, 38, 38) else Color(242, 242, 242)
    g.fillRect(0, 0, TILE_SIZE, TILE_SIZE)
    g.color = if (dark) Color(160, 160, 160) else Color(90, 90, 90)
    g.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1)
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 20)
    val text = "$zoom/$x/$y"
    val metrics = g.fontMetrics
    g.drawString(text, (TILE_SIZE - metrics.stringWidth(text)) / 2, (TILE_SIZE - metrics.height) / 2 + metrics.ascent)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
