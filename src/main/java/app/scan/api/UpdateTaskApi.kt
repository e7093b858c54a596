package app.scan.api

/** One pattern update run, made by UpdateInfoApi.createScanner. */
interface UpdateTaskApi {
    fun start()
}
