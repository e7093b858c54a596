package service

import com.pelsavio.unified.data.auth.LoginRequest

/** The product's login service: login, token renewal, logout and the enrolled state. */
interface AuthService {
    fun isAvailable(): Boolean

    suspend fun login(request: LoginRequest): Boolean

    suspend fun renewToken(): Boolean

    fun isServerEnabled(): Boolean

    suspend fun logout(): Boolean
}
