#include <stdint.h>
#include <stdlib.h>
#include <string.h>

// Each pixel whose alpha is 0 takes the RGB of the nearest one whose alpha is not: a breadth-first pass from all of those.
void qsolidify_solidify(int width, int height, uint8_t *pixels) {
    const int n = width * height;
    int *queue = malloc(sizeof(int) * n);
    uint8_t *seen = calloc(n, 1);
    int head = 0, tail = 0;
    for (int i = 0; i < n; ++i) {
        if (pixels[i * 4 + 3] != 0) {
            seen[i] = 1;
            queue[tail++] = i;
        }
    }
    while (head < tail) {
        const int i = queue[head++], x = i % width, y = i / width;
        const int next[4] = {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1,
                             y > 0 ? i - width : -1, y < height - 1 ? i + width : -1};
        for (int k = 0; k < 4; ++k) {
            const int j = next[k];
            if (j >= 0 && !seen[j]) {
                seen[j] = 1;
                memcpy(pixels + j * 4, pixels + i * 4, 3);
                queue[tail++] = j;
            }
        }
    }
    free(queue);
    free(seen);
}
